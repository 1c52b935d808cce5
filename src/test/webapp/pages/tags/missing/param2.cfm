<cfparam name="pagesTagsNotSet">
