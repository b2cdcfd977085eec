// Stand-in for the Places SDK (plain stand-in): the kinds of prediction asked for.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS
}
