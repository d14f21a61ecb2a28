// Stands in for DocumentSnapshot (com.google.firebase:firebase-firestore): the document's fields as the stub server
// gives them (JSON), mapped onto the class's fields by name.
package com.google.firebase.firestore;

import com.google.gson.Gson;

public class DocumentSnapshot {
    private final String json;

    DocumentSnapshot(String json) {
        this.json = json;
    }

    /** Null when the document does not exist. */
    public <T> T toObject(Class<T> valueType) {
        return json == null ? null : new Gson().fromJson(json, valueType);
    }
}
