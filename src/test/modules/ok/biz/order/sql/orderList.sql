SELECT * FROM t_order WHERE f_state = '有效'
