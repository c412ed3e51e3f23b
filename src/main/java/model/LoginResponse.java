/*
 * A read-only holder for a user id and a token: both fields have getters but no setters.
 */
package model;

/**
 * The user data the API gives for a logged-in user.
 */
public class LoginResponse {

    private String userId;
    private String token;

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
