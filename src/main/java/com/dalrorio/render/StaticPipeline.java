package com.dalrorio.render;

/**
 * The static tone filter (shaders/static.frag).
 */
public class StaticPipeline extends RenderPipeline {
    @Override
    protected String getShaderName() {
        return "static";
    }
}
