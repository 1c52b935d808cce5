in<cfexit>out
