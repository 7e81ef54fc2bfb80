/*
 * Declares an empty abstract base type with no members.
 */
package com.volcengine.VolcApiEngine.pip;

public abstract class PipBaseM {
}
