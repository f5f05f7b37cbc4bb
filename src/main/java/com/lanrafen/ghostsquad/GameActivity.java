/*
 * Gives this package a GameActivity subclass that adds nothing of its own.
 */
package com.lanrafen.ghostsquad;

public class GameActivity extends org.cydavia.GameActivity {
}
