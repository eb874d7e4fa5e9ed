package com.alvenex.aismap.controllers;

import android.content.Context;

/**
 * Фабрика для создания коллоборантов
 */
public interface ControllersFactory {

    /**
     * Returns an AppCoordinator built for the given Context.
     */
    AppCoordinator createAppCoordinator(Context context);
}
