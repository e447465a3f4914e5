/*
 * Supplies a fixed counter screen for a 200 by 200 pixel display, with a count cell and six step
 * buttons, and stores the count value under a key named like that cell. The base class writes the
 * overridden layout and the parameters together whenever dataJson is read.
 */
package com.belrivio.intent_library.models.layouts

class CounterLayout(count: String) : BELRIVIOLayout() {

    /**
     * Overrides the base property, so dataJson reads this XML through the getter instead of the
     * empty string given to the base constructor. Each button row splits the 200 px width as 0+65,
     * 67+65 and 134+65, so the last button ends at pixel 199.
     */
    override var layout: String =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<BelrivioLayout name=\"Counter Layout\">" +
                    "    <device width=\"1.54\" height=\"1.54\" pxx=\"200\" pxy=\"200\">" +
                        "        <screen default=\"true\" name=\"default\">" +
                            "            <staticElements>" +
                                "                <statusbar />" +
                                "                <cell x=\"15\" y=\"40\" horizontalAlignment=\"left\" fontSize=\"34pt\">ANZ:</cell>" +
                                "                <cell x=\"100\" y=\"40\" width=\"70\" horizontalAlignment=\"right\" fontSize=\"34pt\" name=\"count\">0</cell>" +
                                "                <button x=\"0\" y=\"100\" type=\"plain\" horizontalAlignment=\"center\" width=\"65\" height=\"50\" name=\"increment1\">+ 1</button>" +
                                "                <button x=\"67\" y=\"100\" type=\"plain\" horizontalAlignment=\"center\" width=\"65\" height=\"50\" name=\"increment5\">+ 5</button>" +
                                "                <button x=\"134\" y=\"100\" type=\"plain\" horizontalAlignment=\"center\" width=\"65\" height=\"50\" name=\"increment10\">+ 10</button>" +
                                "                <button x=\"0\" y=\"150\" type=\"plain\" horizontalAlignment=\"center\" width=\"65\" height=\"50\" name=\"decrement1\">- 1</button>" +
                                "                <button x=\"67\" y=\"150\" type=\"plain\" horizontalAlignment=\"center\" width=\"65\" height=\"50\" name=\"decrement5\">- 5</button>" +
                                "                <button x=\"134\" y=\"150\" type=\"plain\" horizontalAlignment=\"center\" width=\"65\" height=\"50\" name=\"decrement10\">- 10</button>" +
                            "            </staticElements>" +
                        "        </screen>" +
                    "    </device>" +
                "</BelrivioLayout>"

    init {
        // The key matches the count cell's name attribute, and the value is stored as given, with
        // no numeric check.
        parameters["count"] = count
    }
}
