<cfapplication name="compscookie" clientmanagement="yes" clientstorage="cookie">
