package ru.NorneNia.AutoStatic.App.items;

/**
 * Declares no methods, so implementing it adds no behaviour.
 */
public interface Marker {}
