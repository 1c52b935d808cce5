<cfassociate basetag="cf_wrap"><cfexit method="exittag">never
