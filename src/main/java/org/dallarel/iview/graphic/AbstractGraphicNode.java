/*
 * Declares an empty abstract class, visible only inside this package, with no fields or methods of
 * its own.
 */
package org.dallarel.iview.graphic;

abstract class AbstractGraphicNode {
}
