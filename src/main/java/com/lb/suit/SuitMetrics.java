package com.lb.suit;

/**
 * What a suit reports of itself; LEDFrameMetrics is one kind.
 */
public interface SuitMetrics {
}
