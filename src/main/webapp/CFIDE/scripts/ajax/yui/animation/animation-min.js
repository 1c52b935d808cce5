/* The tags' widgets open and close without animation; nothing is needed here. */
