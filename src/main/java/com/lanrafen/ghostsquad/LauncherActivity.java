/*
 * Gives this package a launcher subclass; every behaviour comes from the org.cydavia superclass.
 */
package com.lanrafen.ghostsquad;

public class LauncherActivity extends org.cydavia.LauncherActivity {}
