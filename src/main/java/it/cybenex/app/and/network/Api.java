/*
 * Holds the key that buildRetrofit appends to every request's query.
 */
package it.cybenex.app.and.network;

public class Api {

    public static final String KEY = "YOUR_API_KEY";
}
