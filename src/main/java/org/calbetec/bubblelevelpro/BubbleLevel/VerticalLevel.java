/*
 * Concrete BaseView subtype that adds no fields or methods of its own.
 */
package org.calbetec.bubblelevelpro.BubbleLevel;

public class VerticalLevel extends  BaseView {
}
