<cfapplication name="compserrors"><cferror type="exception" exception="Expression" template="expr.cfm"><cferror type="request" template="req.cfm">
