/* Stand-in for org.json's JSONException (only what test.Main uses). */
package org.json;

public class JSONException extends RuntimeException {

    public JSONException(Throwable cause) {
        super(cause);
    }

}
