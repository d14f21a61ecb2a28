package com.zalrafen.moveo_dls.widgets.header

/**
 * MoveoHeaderException: raised when the header is misconfigured or its barrier
 * attributes can't be read.
 */
class MoveoHeaderException(message: String) : RuntimeException(message)
