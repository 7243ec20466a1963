// Stand-in for the ESC/POS template library's Constant: the ticket charset and the template
// placeholder pattern.
package com.sublulu.escp.params;

public class Constant {

    /** The charset a ticket is written and measured in. */
    public static final String DEFAULT_ENCODING = "GBK";

    /** A template placeholder, {{key}}, with the key in group 1. */
    public static final String REPLACE_PATTERN = "\\{\\{(\\w+)\\}\\}";
}
