package com.dranovio.attendee;

/**
 * The page indicator of the tabbed filter and exhibitor screens. They keep a field of this type
 * but set none.
 */
public interface PageIndicator {
}
