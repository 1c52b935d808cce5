<cfset img = ImageNew("", 30, 20, "rgb", "white")>
<cfset ImageSetDrawingColor(img, "red")><cfset ImageDrawRect(img, 0, 0, 10, 10, true)>
<cfset px = ImageGetBufferedImage(img).getRGB(5, 5)><cfset c = ImageCopy(img, 0, 0, 10, 10)>
<cfset ImageFlip(c, "horizontal")><cfset ImageNegative(c)><cfset neg = ImageGetBufferedImage(c).getRGB(1, 1)>
<cfset ImageCrop(img, 0, 0, 15, 12)><cfset ImageScaleToFit(img, 30, "")>
<cfset g = ImageNew("", 4, 4, "rgb", "blue")><cfset ImageGrayscale(g)><cfset gray = ImageGetBufferedImage(g).getRGB(0, 0)>
<cfset ImagePaste(img, g, 0, 0)><cfset ImageRotate(g, 90)><cfset ImageAddBorder(g, 2, "green")>
<cfset ImageDrawText(img, "Hi", 2, 15)><cfset ImageBlur(img)><cfset ImageSharpen(img)>
<cfset blob = ImageGetBLOB(img)><cfset back = ImageNew(blob)>
<cfset b64 = ImageReadBase64("data:image/png;base64," & ToBase64(blob))>
<cfset ImageResize(back, "50%", "")>
<cfoutput>#FormatBaseN(BitAnd(px, 16777215), 16)#|#FormatBaseN(BitAnd(neg, 16777215), 16)#|#ImageGetWidth(img)#x#ImageGetHeight(img)#|#BitAnd(gray, 255) EQ BitAnd(BitSHRN(gray, 8), 255)#|#ImageGetWidth(g)#|#IsImage(back)#|#ImageGetWidth(b64)#|#ImageGetWidth(back)#|#IsImage(blob)#|#ListFindNoCase(GetReadableImageFormats(), "png") GT 0#</cfoutput>
