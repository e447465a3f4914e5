/*
 * Creates a screen with a header cell, a horizontal rule at y 50 and a larger wrapping text cell,
 * and stores both strings under keys that match the cells' names.
 */
package com.belrivio.intent_library.models.layouts

class OneCellHeaderLayout(header: String, text: String) : BELRIVIOLayout() {

    override var layout: String =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<BelrivioLayout name=\"One Cell Layout with Header\">" +
                    "    <device width=\"1.54\" height=\"1.54\" pxx=\"200\" pxy=\"200\">" +
                        "        <screen default=\"true\" name=\"default\">" +
                            "            <staticElements>" +
                                "                <statusbar />" +
                                "                <cell x=\"3\" horizontalAlignment=\"center\" fontSize=\"17pt\" name=\"header\"></cell>" +
                                "                <horizontalLine y=\"50\"></horizontalLine>" +
                                "                <cell x=\"3\" horizontalAlignment=\"center\" fontSize=\"26pt\" wrapMode=\"wrap\" maxLines=\"0\" name=\"text\"></cell>" +
                            "            </staticElements>" +
                        "        </screen>" +
                    "    </device>" +
                "</BelrivioLayout>"

    /**
     * Both values go into the map that dataJson copies into layoutData, in insertion order:
     * header, then text.
     */
    init {
        parameters["header"] = header
        parameters["text"] = text
    }
}
