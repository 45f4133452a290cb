package com.tutelatechnologies.sdk.framework;

/**
 * Outcome of resolving a video link: the payload could not be read, or no media URL could be
 * extracted from it.
 */
public enum ResolutionStatus {
    READ_EXCEPTION,
    UNABLE_TO_EXTRACT_URL
}
