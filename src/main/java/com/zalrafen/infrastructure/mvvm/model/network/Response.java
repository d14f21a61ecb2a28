package com.zalrafen.infrastructure.mvvm.model.network;

/**
 * Base of the API's response bodies; no fields of its own, so Gson maps only the subclass's.
 */
public class Response {
}
