/*
 * Both values are set once in the constructor and the class has no setters, so a contact cannot be
 * changed after it is built.
 */
package com.brasavel.capsule.bean;

/**
 * A phone contact: name and number.
 */
public class PhoneBean {

    private String name;
    private String number;

    public PhoneBean(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
