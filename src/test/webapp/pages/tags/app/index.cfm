<cf_hi who="P">|<cfmodule name="hi" who="N">
