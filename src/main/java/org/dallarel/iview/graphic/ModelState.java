package org.dallarel.iview.graphic;

/**
 * The state of a GraphicModel; it holds nothing yet.
 */
final class ModelState {
}
