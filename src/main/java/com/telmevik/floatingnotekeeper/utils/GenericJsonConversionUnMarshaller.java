package com.telmevik.floatingnotekeeper.utils;

import com.google.gson.Gson;

//Marshal and un-marshal a data object to json for any class.
public class GenericJsonConversionUnMarshaller<T> {
    private T t;
    private Gson gson;
    public GenericJsonConversionUnMarshaller()
    {
        gson = new Gson();
    }

    public T getT() {
        return t;
    }

    public GenericJsonConversionUnMarshaller<T> setT(T t) {
        this.t = t;
        return this;
    }
    //marshal the held object to json
    public String ObjectToString() {
        // A null held object serializes to the string "null".
        return gson.toJson(t);
    }
    //un-marshal json into an object of the given class
    public T StringToObject(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

}
