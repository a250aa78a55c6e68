package com.lanritec.belvarex.priv.rulemgmt;

/**
 * One find of a search over a SearchInventory, as passed to SearchInventoryFilter.pass. No caller
 * reads any part of it yet.
 */
public interface FindInfo
{
}
