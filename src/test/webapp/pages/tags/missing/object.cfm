<cfobject type="java" name="x">
