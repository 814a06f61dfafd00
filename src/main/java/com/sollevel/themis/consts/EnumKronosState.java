package com.sollevel.themis.consts;

/**
 * Kronos server state sent as "ks" in AP query replies. The names are matched exactly with
 * valueOf: "use" lets the client use and cache the answers, "ignore" tells it not to.
 */
public enum EnumKronosState {
    use,
    ignore
}
