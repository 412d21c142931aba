package com.calrito.laddervpn.modules.start.model;

/**
 * The signup form. Convert.toMapFromObject sends its fields as the form fields email and password.
 */
public class RegisterDto {

    private String email;
    private String password;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
