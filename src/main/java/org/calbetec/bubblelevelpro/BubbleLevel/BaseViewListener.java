/*
 * Interface that declares no methods, so implementing it adds no obligations to a class.
 */
package org.calbetec.bubblelevelpro.BubbleLevel;

public interface BaseViewListener {
}
