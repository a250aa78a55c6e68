package com.lanritec.belvarex.data.external.service;

/**
 * A marker interface for search events
 * 
 *
 */
@SuppressWarnings("squid:S00134") // Marker interface
public interface SearchEvent {}
