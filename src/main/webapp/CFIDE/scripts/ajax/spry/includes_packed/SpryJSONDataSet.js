/* JSON data sets are read by Spry.Data.DataSet.setJSONData (SpryData.js). */
