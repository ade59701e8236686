package io.soft.algorithm.api;

/**
 * Marker interface with no members; it declares nothing for implementers to provide.
 */
public interface Asymmetric {
}
