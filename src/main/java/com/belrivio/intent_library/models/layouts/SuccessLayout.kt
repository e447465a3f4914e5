/*
 * Builds a success screen, a tick icon over a wrapping text cell, with the same structure as the
 * error screen except for the icon name and layout name.
 */
package com.belrivio.intent_library.models.layouts

class SuccessLayout(text: String) : BELRIVIOLayout() {

    override var layout: String =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<BelrivioLayout name=\"Success Layout\">" +
                    "    <device width=\"1.54\" height=\"1.54\" pxx=\"200\" pxy=\"200\">" +
                        "        <screen default=\"true\" name=\"default\">" +
                            "            <staticElements>" +
                                "                <statusbar/>" +
                                "                <icon horizontalAlignment=\"center\" y=\"50\" name=\"success_tick\" align=\"c\" />" +
                                "                <cell horizontalAlignment=\"center\" fontSize=\"17\" wrapMode=\"wrap\" maxLines=\"0\" name=\"text\"></cell>" +
                            "            </staticElements>" +
                        "        </screen>" +
                    "    </device>" +
                "</BelrivioLayout>"

    /**
     * The key text is the cell's name attribute; the message itself never enters the XML string.
     */
    init {
        parameters["text"] = text
    }
}
