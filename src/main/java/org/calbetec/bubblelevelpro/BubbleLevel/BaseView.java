/*
 * Empty abstract base type; PlaneLevel and VerticalLevel extend it without adding any members.
 */
package org.calbetec.bubblelevelpro.BubbleLevel;

public abstract class BaseView {
}
