/*
 * Declares a public class with no fields or methods.
 */
package org.zenledor.j106.gui;

public class MergeWindow {
}
