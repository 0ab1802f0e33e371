/*
 * Wraps an HTML fragment into a styled page for a WebView: formatHtmlData and formatHtmlDataBanner
 * each join a head, the caller's markup and a closing body tag with newlines. The two heads differ
 * in font (regular versus light), and the banner head also styles lists and list markers. Each
 * head is a getter, so colors are read from app color resources through App.getContext() on every
 * call, and the application context must be available whenever a page is built.
 */
package ru.cyvezo.transport.utils

import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R

@Keep
object WebViewHelper
{
    // Built anew on each read. The body has 15px side padding, and images cancel it with -15px
    // side margins and 30px of extra width, so pictures span the full width while text stays
    // inset.
    private val htmlStart: String
        get()
        {
            // Masking with 0xFFFFFF drops the alpha byte so the value fits six hex digits:
            // 0xFF336699 becomes 0x336699 and formats as #336699. Without the mask, a negative Int
            // would print eight digits (ff336699) instead of the six the stylesheet uses.
            val linkColorHex: String = "#%06x".format(ContextCompat.getColor(App.getContext(), R.color.textActionColor) and 0xFFFFFF)
            // The body text color is masked the same way, and the background color is formatted
            // inline further down by the same rule.
            val textColorHex: String = "#%06x".format(ContextCompat.getColor(App.getContext(), R.color.textTitleColor) and 0xFFFFFF)

            // trimIndent strips the shared leading indent and the blank first and last lines, so
            // the page starts with <!DOCTYPE html> and ends after the opening body tag.
            return """
                <!DOCTYPE html>
                <html lang="en">
                <head>
                  <meta charset="utf-8">
                  <meta http-equiv="X-UA-Compatible" content="IE=edge">
                  <meta name="viewport" content="width=device-width, initial-scale=1" />
                  <style type="text/css">
                    html, body
                    {
                     height: 100%;
                     margin: 0;
                    }

                    @font-face
                    {
                     font-family: opensans_regular;
                     src: url("file:///android_asset/fonts/opensans_regular.ttf")
                    }

                    body
                    {
                     background-color: ${"#%06x".format(
                        ContextCompat.getColor(App.getContext(), R.color.solidWhiteBackgroundColor) and 0xFFFFFF
                    )};
                     color: ${textColorHex};
                     font-family: opensans_regular;
                     font-size: 14px;
                     line-height: 1.42857143;
                     overflow-x: hidden;
                     overflow-y: auto;
                     padding: 0 15px;
                    }

                    p
                    {
                     margin: 0 0 10px;
                    }
                    a,
                    a:active,
                    a:hover
                    {
                     color: ${linkColorHex};
                     text-decoration: none;
                     outline: 0;
                    }
                    img
                    {
                     width: calc(100% + 30px);
                     margin: 0 -15px;
                    }
                  </style>
                </head>

                <body>
            """.trimIndent()
        }

    // Head for banner content: it uses the light font instead of the regular one, colors
    // li::marker with the link color, and gives ul no padding and a 7px vertical margin.
    private val htmlStartBanner: String
        get()
        {
            val linkColorHex: String = "#%06x".format(ContextCompat.getColor(App.getContext(), R.color.textActionColor) and 0xFFFFFF)
            val textColorHex: String = "#%06x".format(ContextCompat.getColor(App.getContext(), R.color.textTitleColor) and 0xFFFFFF)
            // The background color is read into a local here, whereas htmlStart formats it inside
            // the template; both give the same six-digit value.
            val bgColorHex: String = "#%06x".format(
                ContextCompat.getColor(App.getContext(), R.color.solidWhiteBackgroundColor) and 0xFFFFFF
            )

            // The closing quotes sit on the <body> line, so no blank last line is left and the
            // result ends directly with <body>.
            return """
                <!DOCTYPE html>
                <html lang="en">
                <head>
                  <meta charset="utf-8">
                  <meta http-equiv="X-UA-Compatible" content="IE=edge">
                  <meta name="viewport" content="width=device-width, initial-scale=1" />
                  <style type="text/css">
                    html, body
                    {
                     height: 100%;
                     margin: 0;
                    }

                    @font-face
                    {
                     font-family: opensans_light;
                     src: url("file:///android_asset/fonts/opensans_light.ttf")
                    }

                    body
                    {
                     background-color: $bgColorHex;
                     color: $textColorHex;
                     font-family: opensans_light;
                     font-size: 14px;
                     line-height: 1.42857143;
                     overflow-x: hidden;
                     overflow-y: auto;
                     padding: 0 15px;
                    }

                    p
                    {
                     margin: 0 0 10px;
                    }
                    a,
                    a:active,
                    a:hover
                    {
                     color: $linkColorHex;
                     text-decoration: none;
                     outline: 0;
                    }
                    img
                    {
                     width: calc(100% + 30px);
                     margin: 0 -15px;
                    }
                 li::marker
                {
                 color: ${linkColorHex};
                }
                ul
                {
                 padding: 0;
                 margin: 7px 0;
                }
                  </style>
                </head>

                <body>""".trimIndent()
        }

    // Closes only the body element, and both formatters append it after the caller's markup.
    private val htmlEnd: String
        get() =
            """
                </body>
            """.trimIndent()

    // The result is the regular head, a newline, data as given with no escaping, a newline and the
    // closing tag.
    fun formatHtmlData(data: String): String
    {
        return "$htmlStart\n$data\n$htmlEnd"
    }

    // Same layout as formatHtmlData, but with the banner head.
    fun formatHtmlDataBanner(data: String): String
    {
        return "$htmlStartBanner\n$data\n$htmlEnd"
    }
}
