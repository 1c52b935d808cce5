/* cfprogressbar is drawn by ColdFusion.ProgressBar (package/cfprogressbar.js). */
