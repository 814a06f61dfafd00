package com.sollevel.data;

import java.util.List;

/**
 * A set of login error codes that share a policy type (1: run the am-i-on test after such a
 * login failure).
 */
public class LoginError
{
    public int type;
    public List<Integer> errors;

    public LoginError(int type, List<Integer> errors)
    {
        this.type = type;
        this.errors = errors;
    }
}
