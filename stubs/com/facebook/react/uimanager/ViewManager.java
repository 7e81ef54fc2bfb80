/* Stand-in for React Native's ViewManager: a native view type that a package may register. */
package com.facebook.react.uimanager;

public abstract class ViewManager {}
