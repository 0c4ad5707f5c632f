/*
 * Holds three JavaScript function sources that run with this bound to an iframe or frame element
 * and report results as objects with ok and an error code. CAPTURE pins the frame through a page
 * runtime object and returns its border and content boxes, scroll offsets, viewport size and a
 * painted flag. GEOMETRY maps a point inside the frame's content box into owner-document
 * coordinates and hit-tests it, while UPLOAD_POLICY only checks that no ancestor is inert. The
 * first two reject pinch zoom and any transform, perspective, rotate, scale, translate or zoom on
 * the frame or its ancestors, since their box arithmetic assumes untransformed layout.
 */
package org.bratedex.android;

final class MdoBrowserCdpOwnerScripts {
    /**
     * Requires the page runtime at version 14 or later bound to the same document, then calls
     * pinCaptureFrame; failures after pinning return the pin result under owner. The ancestor walk
     * climbs slots, parents and shadow hosts for up to 256 steps, and a node left over gives
     * frame_ancestry_limit. The content box subtracts border and padding: box x 10 with a 2px left
     * border and 3px padding gives content x 15, and width 100 with 2+2 border and 3+3 padding
     * gives 90. An unpainted frame still returns ok with painted false.
     */
    static final String CAPTURE = "function(){\n" +
        "  const frame=this,doc=frame.ownerDocument,view=doc?.defaultView,runtime=globalThis.__mdo_browser_use_local_frame_v1;\n" +
        "  const fail=code=>({ok:false,error:{code}});\n" +
        "  if(!frame.isConnected||!view||!['iframe','frame'].includes(frame.localName))return fail('frame_owner_unavailable');\n" +
        "  if(!runtime||runtime.version<14||runtime.documentNode!==doc)return fail('frame_world_not_ready');\n" +
        "  const owner=runtime.pinCaptureFrame(frame);if(!owner.ok)return owner;\n" +
        "  const reject=code=>({ok:false,owner,error:{code}});\n" +
        "  if(Math.abs((view.visualViewport?.scale||1)-1)>.001)return reject('unsupported_geometry');\n" +
        "  let node=frame,depth=0;\n" +
        "  for(;node&&depth<256;depth++){\n" +
        "    const style=view.getComputedStyle(node);\n" +
        "    if(style.transform!=='none'||style.perspective!=='none'||style.rotate&&style.rotate!=='none'||\n" +
        "       style.scale&&style.scale!=='none'||style.translate&&style.translate!=='none'||style.zoom&&Number(style.zoom)!==1)return reject('unsupported_geometry');\n" +
        "    node=node.assignedSlot||node.parentElement||node.getRootNode()?.host;\n" +
        "  }\n" +
        "  if(node)return reject('frame_ancestry_limit');\n" +
        "  const box=frame.getBoundingClientRect(),style=view.getComputedStyle(frame),number=key=>parseFloat(style[key])||0;\n" +
        "  const left=number('borderLeftWidth')+number('paddingLeft'),top=number('borderTopWidth')+number('paddingTop');\n" +
        "  const content={x:box.x+left,y:box.y+top,width:box.width-left-number('borderRightWidth')-number('paddingRight'),height:box.height-top-number('borderBottomWidth')-number('paddingBottom')};\n" +
        "  if(![box.x,box.y,box.width,box.height,content.x,content.y,content.width,content.height].every(Number.isFinite))return reject('unsupported_geometry');\n" +
        "  const painted=style.display!=='none'&&style.visibility!=='hidden'&&style.visibility!=='collapse'&&Number(style.opacity)!==0&&frame.getClientRects().length>0&&content.width>0&&content.height>0;\n" +
        "  return{ok:true,owner,painted,content,box:{x:box.x,y:box.y,width:box.width,height:box.height},scroll:{x:view.scrollX,y:view.scrollY},viewport:{width:view.innerWidth,height:view.innerHeight}};\n" +
        "}";
    /**
     * The point is relative to the content box and must lie in 0..width and 0..height, upper
     * bounds excluded; content x 15 and point x 5 map to 20, which must also be below innerWidth.
     * Hidden, inert or aria-hidden ancestors fail, and unlike CAPTURE a zero-size content box
     * fails. The hit test descends up to 16 open shadow roots and must land on the frame itself;
     * focused follows activeElement through shadow roots the same way.
     */
    static final String GEOMETRY = "function(point){\n" +
        "  const fail=code=>({ok:false,error:{code}}),frame=this,doc=frame.ownerDocument,view=doc?.defaultView;\n" +
        "  if(!frame.isConnected||!view||!['iframe','frame'].includes(frame.localName))return fail('frame_owner_unavailable');\n" +
        "  if(Math.abs((view.visualViewport?.scale||1)-1)>.001)return fail('unsupported_geometry');\n" +
        "  let node=frame,depth=0;\n" +
        "  for(;node&&depth<256;depth++){\n" +
        "    const style=view.getComputedStyle(node);\n" +
        "    if(node.inert||node.hidden||node.getAttribute('aria-hidden')==='true'||style.display==='none'||\n" +
        "       style.visibility==='hidden'||style.visibility==='collapse'||Number(style.opacity)===0)return fail('frame_owner_hidden');\n" +
        "    if(style.transform!=='none'||style.perspective!=='none'||style.rotate&&style.rotate!=='none'||\n" +
        "       style.scale&&style.scale!=='none'||style.translate&&style.translate!=='none'||\n" +
        "       style.zoom&&Number(style.zoom)!==1)return fail('unsupported_geometry');\n" +
        "    node=node.assignedSlot||node.parentElement||node.getRootNode()?.host;\n" +
        "  }\n" +
        "  if(node)return fail('frame_ancestry_limit');\n" +
        "  const box=frame.getBoundingClientRect(),style=view.getComputedStyle(frame);\n" +
        "  const left=parseFloat(style.paddingLeft)||0,top=parseFloat(style.paddingTop)||0,\n" +
        "    right=parseFloat(style.paddingRight)||0,bottom=parseFloat(style.paddingBottom)||0;\n" +
        "  const borderLeft=parseFloat(style.borderLeftWidth)||0,borderTop=parseFloat(style.borderTopWidth)||0,\n" +
        "    borderRight=parseFloat(style.borderRightWidth)||0,borderBottom=parseFloat(style.borderBottomWidth)||0;\n" +
        "  const content={x:box.x+borderLeft+left,y:box.y+borderTop+top,\n" +
        "    width:box.width-borderLeft-borderRight-left-right,height:box.height-borderTop-borderBottom-top-bottom};\n" +
        "  if(![content.x,content.y,content.width,content.height].every(Number.isFinite)||content.width<=0||content.height<=0)\n" +
        "    return fail('frame_owner_hidden');\n" +
        "  if(point.x<0||point.y<0||point.x>=content.width||point.y>=content.height)return fail('frame_point_outside_viewport');\n" +
        "  const mapped={x:content.x+point.x,y:content.y+point.y};\n" +
        "  if(mapped.x<0||mapped.y<0||mapped.x>=view.innerWidth||mapped.y>=view.innerHeight)return fail('frame_point_outside_viewport');\n" +
        "  let hit=doc.elementFromPoint(mapped.x,mapped.y);\n" +
        "  for(let depth=0;depth<16&&hit?.shadowRoot;depth++){\n" +
        "    const child=hit.shadowRoot.elementFromPoint?.(mapped.x,mapped.y);if(!child||child===hit)break;hit=child;\n" +
        "  }\n" +
        "  if(hit!==frame)return fail('frame_owner_obscured');\n" +
        "  let active=doc.activeElement;\n" +
        "  for(let depth=0;depth<16&&active?.shadowRoot?.activeElement;depth++)active=active.shadowRoot.activeElement;\n" +
        "  return{ok:true,point:mapped,content,focused:active===frame,viewport:{width:view.innerWidth,height:view.innerHeight},\n" +
        "    geometry:[box.x,box.y,box.width,box.height,content.x,content.y,content.width,content.height]};\n" +
        "}";
    /**
     * Walks the same ancestor chain as the other scripts, failing on the first inert node or when
     * 256 steps still leave ancestors unvisited.
     */
    static final String UPLOAD_POLICY = "function(){\n" +
        "  const fail=code=>({ok:false,error:{code}}),frame=this;\n" +
        "  if(!frame.isConnected||!frame.ownerDocument?.defaultView||!['iframe','frame'].includes(frame.localName))return fail('frame_owner_unavailable');\n" +
        "  let node=frame;\n" +
        "  for(let depth=0;node&&depth<256;depth++){\n" +
        "    if(node.inert)return fail('element_disabled');\n" +
        "    node=node.assignedSlot||node.parentElement||node.getRootNode()?.host;\n" +
        "  }\n" +
        "  return node?fail('frame_ancestry_limit'):{ok:true};\n" +
        "}";
    /**
     * Constants only; the private constructor prevents instances.
     */
    private MdoBrowserCdpOwnerScripts() {
    }
}
