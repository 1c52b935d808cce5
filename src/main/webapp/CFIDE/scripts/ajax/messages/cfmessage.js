/*
 * Messages of the Ajax tags' scripts (English). cfmessage_<language>[_<country>].js files beside
 * this one replace them for other locales.
 */
if (!window.ColdFusion) {
    window.ColdFusion = {};
}
ColdFusion.message = {
    error: 'Error',
    requestFailed: 'The request failed',
    noContainer: 'There is no element with the id',
    tagNotImported: 'The scripts of this tag were not imported by the page (use cfajaximport):',
    bindElementNotFound: 'A bind expression names an element that is not on the page:'
};
