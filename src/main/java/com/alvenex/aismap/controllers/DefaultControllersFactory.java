/*
 * Builds an AppCoordinator from the given context for the ControllersFactory interface and logs
 * each creation; no state is kept, so every call returns a new coordinator.
 */
package com.alvenex.aismap.controllers;

import android.content.Context;
import android.util.Log;

/**
 * Реализация фабрики для создания контроллеров по умолчанию
 */
public class DefaultControllersFactory implements ControllersFactory {
    private static final String TAG = "ControllersFactory";
    
    @Override
    public AppCoordinator createAppCoordinator(Context context) {
        AppCoordinator coordinator = new AppCoordinator(context);
        Log.i(TAG, "AppCoordinator создан через фабрику");
        return coordinator;
    }
}
