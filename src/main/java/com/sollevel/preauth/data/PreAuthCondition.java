package com.sollevel.preauth.data;

/**
 * One condition of the pre-auth configuration (PreAuthV2.XML), checked against a landing page.
 */
public class PreAuthCondition
{
    /** Referenced from an action's pass criteria. */
    public String id;
    /** "exists" or "matches". */
    public String state;
    /** "regex" or "xpath". */
    public String type;
    /** The regular expression, or the value an xpath node must have. */
    public String value;
    /** The xpath of the node. */
    public String path;
}
