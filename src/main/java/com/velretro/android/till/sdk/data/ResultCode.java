package com.velretro.android.till.sdk.data;

import static com.velretro.android.till.sdk.data.Utils.requireNonNull;

/**
 * The additional result information of an operation: a code and its description.
 */
public final class ResultCode {

    private final int code;
    private final String description;

    /**
     * Constructor.
     *
     * @param code        The result code (0 when the operation was carried out)
     * @param description The description of the result
     */
    public ResultCode(int code, String description) {
        this.code = code;
        this.description = requireNonNull(description, "description");
    }

    /**
     * Returns the result code.
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the description of the result.
     */
    public String getDescription() {
        return description;
    }

}
