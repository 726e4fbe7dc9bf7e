/*
 * Builds a page script that adds an app-icon panel under the logo grid #icg and keeps the
 * home-screen icon in step with the chosen logo. It reads icon state as JSON from the bridge's
 * iconList (current, pending, note, icons) and asks for changes through setIconLogo or resetIcon.
 * The panel re-renders after each action with a status message.
 */
package bot.tab.azamgram;

/**
 * Script that adds launcher-icon controls under the page's logo grid (#icg),
 * backed by the ConnextaNative bridge (iconList, setIconLogo, resetIcon).
 */
final class IconPickerJs {
    /**
     * window.__cxIcon makes a second injection a no-op, and nothing runs without N.iconList.
     * curLogo falls back to 1 for a missing, non-numeric or out-of-range value, so a stored "12"
     * gives 1. render shows the pending icon if there is one, else the current one, else the first
     * icon. mount runs again on every DOM change but returns early once the box exists or while
     * #icg is absent. After a grid tap it polls every 700 ms and gives up when the ninth tick
     * still shows the old logo, about 6.3 s in.
     */
    static final String JS =
        "(function(){\n" +
        "if(window.__cxIcon)return;var N=window.ConnextaNative;if(!N||!N.iconList)return;window.__cxIcon=1;\n" +
        "function info(){try{return JSON.parse(N.iconList())}catch(e){return null}}\n" +
        "function curLogo(){var n=1;try{n=+localStorage.getItem(\"cx_logo\")||1}catch(e){}return n>=1&&n<=9?n:1}\n" +
        "function css(){if(document.getElementById(\"cx-appicon-css\"))return;var s=document.createElement(\"style\");s.id=\"cx-appicon-css\";\n" +
        "s.textContent=\"#cx-appicon{margin:4px 0 14px;padding:12px;border-radius:16px;background:linear-gradient(135deg,rgba(255,193,7,.14),rgba(124,77,255,.14));border:1px solid rgba(255,255,255,.12)}#cx-appicon .cxr{display:flex;align-items:center;gap:12px}#cx-appicon img{width:46px;height:46px;border-radius:13px;flex:none;box-shadow:0 4px 14px rgba(0,0,0,.35)}#cx-appicon b{display:block;font-size:14px}#cx-appicon small{opacity:.7;font-size:12px;display:block;margin-top:2px}#cx-appicon .cxb{display:flex;gap:8px;margin-top:10px;flex-wrap:wrap}#cx-appicon .cxb button{flex:1 1 auto}#cx-appicon .cxn{margin-top:8px;font-size:12px;opacity:.75;line-height:1.4}\";\n" +
        "(document.head||document.documentElement).appendChild(s)}\n" +
        "function render(box,msg){var d=info();if(!d)return;var key=d.pending||d.current,it=d.icons.filter(function(x){return x.key===key})[0]||d.icons[0];\n" +
        "var waiting=d.pending&&d.pending!==d.current;\n" +
        "box.innerHTML='<div class=\"cxr\"><img src=\"/logo/l'+it.logo+'.webp\" alt=\"\"><div><b>Home screen icon: '+it.name+'</b><small>'+(waiting?\"Changes when you leave the app\":\"The icon on your phone home screen\")+'</small></div></div><div class=\"cxb\"><button type=\"button\" class=\"btn sm pri\" data-cxi=\"use\">Use my logo as app icon</button><button type=\"button\" class=\"btn sm\" data-cxi=\"reset\">Reset to default icon</button></div><div class=\"cxn\">'+(msg?msg+\" \":\"\")+d.note+\"</div>\"}\n" +
        "function mount(){var g=document.getElementById(\"icg\");if(!g||document.getElementById(\"cx-appicon\"))return;css();\n" +
        "var box=document.createElement(\"div\");box.id=\"cx-appicon\";var nx=g.nextElementSibling,after=(nx&&/mut/.test(nx.className||\"\"))?nx:g;after.parentNode.insertBefore(box,after.nextSibling);render(box);\n" +
        "box.addEventListener(\"click\",function(e){var b=e.target.closest(\"[data-cxi]\");if(!b)return;e.preventDefault();var ok=false;try{ok=b.getAttribute(\"data-cxi\")===\"reset\"?N.resetIcon():N.setIconLogo(curLogo())}catch(er){}\n" +
        "render(box,ok?\"Done. Go to the home screen to see it.\":\"Could not change the icon.\")});\n" +
        // After a tap on the logo grid, poll the stored logo and request the
        // matching app icon once it changes.
        "var before=curLogo();g.addEventListener(\"click\",function(){var t=0,iv=setInterval(function(){var n=curLogo();if(n!==before){before=n;clearInterval(iv);try{N.setIconLogo(n)}catch(er){}render(box,\"App icon will match your new logo.\")}else if(++t>8)clearInterval(iv)},700)})}\n" +
        "mount();try{new MutationObserver(mount).observe(document.documentElement,{childList:true,subtree:true})}catch(e){}\n" +
        "})();\n";

    public IconPickerJs() {}
}
