/*
 * Contract for creating, reading and dropping a shared change token.
 */
package com.norsabex.services;

public interface TokenChangeService {

    String updateToken();

    String getToken();

    void clearToken();
}
