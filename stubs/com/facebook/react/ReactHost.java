/* Stand-in for React Native's ReactHost (the new-architecture host); nothing here calls into it. */
package com.facebook.react;

public interface ReactHost {}
