<cfparam name="jobsTagsNotSet">
