/*
 * Wraps one string so a REST call can send or receive a single setting; the value stays null when
 * the payload leaves it out.
 */
package com.norsabex.rest.entities;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * A single string setting, read from and written as {"value": "..."}.
 */
@JsonSerialize
public class SimpleValueEntity {

    @JsonSerialize
    public String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
