package com.zalrafen.infrastructure.mvvm.model.network;

/**
 * Base of the API's request bodies; no fields of its own, so Gson writes only the subclass's.
 */
public class Request {
}
