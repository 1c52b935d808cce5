/* XML data sets are read with the browser's own XPath (document.evaluate) by Spry.Data.DataSet.setXMLData (SpryData.js). */
