package com.torsaza.algrithms.impl;

import com.torsaza.algrithms.IEvent;

/**
 * 关闭时，需要清理包含bitmap对象
 */
public class OnCloseEvent extends IEvent{

}
