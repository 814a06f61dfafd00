package com.sollevel.sqm;

/**
 * Result of writing an SQM record.
 */
public enum SQM_ERR_CODE {
    ERR_SUCCESS,
    ERR_FAIL,
    ERR_FAIL_INVALID_INPUT_PARAMS
}
