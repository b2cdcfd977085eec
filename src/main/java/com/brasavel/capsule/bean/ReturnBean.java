/*
 * Wraps any reply payload of type T with a status code and a message, both kept as strings, so one
 * envelope class serves every payload bean.
 */
package com.brasavel.capsule.bean;

/**
 * The envelope of every reply: code "1" means success, message, and the payload object.
 */
public class ReturnBean<T> {

    private String code;
    private String message;
    private T object;

    /**
     * Leaves code, message and object null until they are set.
     */
    public ReturnBean() {
    }

    public ReturnBean(String code, String message, T object) {
        this.code = code;
        this.message = message;
        this.object = object;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }
}
