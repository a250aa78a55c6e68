package com.lanritec.platform.constellationui;

/**
 * One option of a data response: {@link IUIRuntime#newResponseOption()} creates it and
 * {@link IUIRuntime#getData(java.util.List)} builds the response from a list of them.
 */
public interface IResponseOption {
}
